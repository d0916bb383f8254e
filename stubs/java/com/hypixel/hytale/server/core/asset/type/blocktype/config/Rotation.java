// Stand-in for the Hytale server API: a quarter-turn rotation.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy
}
