package com.ibm.crypto.provider;

// Marker interface of the AES/GCM cipher.
interface GCMConstants {
}
