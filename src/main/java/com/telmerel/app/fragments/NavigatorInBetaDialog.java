package com.telmerel.app.fragments;

/**
 * The dialog shown once before the navigator opens, telling the user it is in beta.
 */
public class NavigatorInBetaDialog extends AlertDialog {
}
