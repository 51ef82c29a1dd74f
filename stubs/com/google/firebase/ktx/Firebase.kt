// Stand-in for Firebase's ktx entry point (com.google.firebase.ktx), which is not served.
package com.google.firebase.ktx

object Firebase
