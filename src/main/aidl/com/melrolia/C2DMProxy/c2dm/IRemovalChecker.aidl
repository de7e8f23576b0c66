package com.melrolia.C2DMProxy.c2dm;

interface IRemovalChecker {
	boolean CanRemoveAccount();
}
