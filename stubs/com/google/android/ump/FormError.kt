// Stand-in for the Google User Messaging Platform SDK (user-messaging-platform), not served by Maven Central:
// com.google.android.ump.FormError. Callers read message; the stand-in never produces one.
package com.google.android.ump

class FormError(val message: String)
