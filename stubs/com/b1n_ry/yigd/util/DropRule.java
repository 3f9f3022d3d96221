// Stand-in for YIGD's drop rules: what happens to an item at death.
package com.b1n_ry.yigd.util;

public enum DropRule { KEEP, DROP, DESTROY, PUT_IN_GRAVE }
