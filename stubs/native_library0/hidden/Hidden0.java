// Stand-in for native_library0.hidden.Hidden0, the class-initialisation part of the same absent native library.
// SettingActivity's static block calls it; this stand-in runs nothing and decodes nothing.
package native_library0.hidden;

public class Hidden0 {

    public static void special_clinit_0_50(Class<?> cls) {
    }
}
