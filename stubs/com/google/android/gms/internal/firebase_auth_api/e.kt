// Stand-in for the services library's auth API entry point (obfuscated name).
package com.google.android.gms.internal.firebase_auth_api

class e
