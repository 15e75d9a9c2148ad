package com.norvevik.leui

private const val TAG = "TTCOADActivity"
private const val KEY_FILE_PATH = "com.norvevik.leui.KEY_OAD_FILE_PATH"
private const val KEY_RESET_CMD = "com.norvevik.leui.KEY_RESET_CMD"
/**
 * Public, unlike the keys above, so code outside this file can use it as an Intent extra name.
 */
const val EXTRA_OAD_TYPE = "com.norvevik.leui.EXTRA_OAD_TYPE"
