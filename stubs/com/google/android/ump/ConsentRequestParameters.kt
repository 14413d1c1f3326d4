// Stand-in for the Google User Messaging Platform SDK (user-messaging-platform), not served by Maven Central:
// com.google.android.ump.ConsentRequestParameters. Carries nothing.
package com.google.android.ump

class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
