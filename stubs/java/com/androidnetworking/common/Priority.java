// Stand-in for the com.androidnetworking client, which no registry reachable here serves (see AndroidNetworking).
package com.androidnetworking.common;

public enum Priority {
    MEDIUM
}
