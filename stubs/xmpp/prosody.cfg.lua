-- Stand-in for the backend's XMPP server: configuration for Debian's Prosody, written for this
-- project's push path (XC2DM). Plain c2s on localhost:5222, no TLS, in-band registration.
-- State lives under $C2DM_XMPP_DIR (stubs/run sets it), else /tmp/c2dm-xmpp; its data/ folder
-- must exist. Run in the foreground: prosody -F --config stubs/xmpp/prosody.cfg.lua

local dir = ENV_C2DM_XMPP_DIR or "/tmp/c2dm-xmpp"

run_as_root = true
certificates = dir
pidfile = dir .. "/prosody.pid"
data_path = dir .. "/data"
log = { info = dir .. "/prosody.log" }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }

modules_enabled = {
	"roster";
	"saslauth";
	"disco";
	"private";
	"ping";
	"time";
	"register";
}
modules_disabled = { "s2s"; "tls" }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
allow_registration = true
min_seconds_between_registrations = 0

VirtualHost "localhost"
