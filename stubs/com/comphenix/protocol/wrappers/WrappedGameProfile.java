// Stand-in.
package com.comphenix.protocol.wrappers;

public class WrappedGameProfile {
}
