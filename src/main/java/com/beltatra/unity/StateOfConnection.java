/*
 * Three connection stages: not connected, connecting, and connected.
 */
package com.beltatra.unity;

enum StateOfConnection{
    NOT_CONNECTED,
    CONNECTING,
    CONNECTED
}
