/* Stand-in for the Facebook SDK's sign-in dialog error (a sign-in service, not rebuilt). */
package com.facebook.android;

public class DialogError extends RuntimeException {
}
