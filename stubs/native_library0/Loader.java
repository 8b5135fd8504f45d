// Stand-in for native_library0.Loader, a native-code loader that ships with no library here. The first commit's
// SettingActivity calls it from its static block to bind its native methods; this stand-in loads no library and
// registers nothing, so that class can load. It decodes nothing.
package native_library0;

public class Loader {

    public static void registerNativesForClass(int index, Class<?> cls) {
    }
}
