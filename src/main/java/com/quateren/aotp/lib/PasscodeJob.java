package com.quateren.aotp.lib;

import java.util.Hashtable;

/**
 * A job that computes a passcode from the caller's parameter table, which it also hands back
 * with the entries it added (such as TIMELEFT).
 */
abstract class PasscodeJob extends Job {
    Hashtable attributes;
}
