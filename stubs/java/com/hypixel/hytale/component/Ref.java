// Stand-in for the Hytale server API: a reference to one entity of a Store, holding its components.
package com.hypixel.hytale.component;

public class Ref<S> extends Holder<S> {
}
