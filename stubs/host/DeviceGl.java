/*
 * Stand-in for the device's OpenGL ES 1.x driver (javax.microedition.khronos.opengles.GL10).
 * There is no GL surface under Robolectric: this answers the GL10 calls the game makes,
 * hands out fresh texture ids, names a renderer that is not NVIDIA Tegra and counts the draws.
 */
package host;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public final class DeviceGl {
    public static int nextTexture = 1;
    public static int drawCalls;

    public static GL10 create() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> {
            switch (method.getName()) {
                case "glGetString":
                    return "Host stand-in renderer";
                case "glGenTextures":
                    int[] ids = (int[]) args[1];
                    for (int i = 0; i < (Integer) args[0]; i++) ids[(Integer) args[2] + i] = nextTexture++;
                    return null;
                case "glDrawElements":
                    drawCalls++;
                    return null;
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                case "toString":
                    return "DeviceGl";
                default:
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return Boolean.FALSE;
                    if (type == int.class) return 0;
                    return null;
            }
        });
    }
}
