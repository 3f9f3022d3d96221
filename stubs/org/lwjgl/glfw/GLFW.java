// Stand-in for LWJGL's GLFW mouse query: the mouse is a device, so the host sets the button states.
package org.lwjgl.glfw;

public class GLFW {
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;
    private static final int[] BUTTONS = new int[8];

    public static int glfwGetMouseButton(long window, int button) { return BUTTONS[button]; }

    public static void setMouseButton(int button, int state) { BUTTONS[button] = state; }
}
