/*
 * Declares an empty public class in the wifi package, with no members.
 */
package com.dranevex.boardat.wifi;

public class TcpClient {
}
