// Stand-in for the Windows host: starts gsak2poi on this Linux machine as if on Windows.
// Run as a single source file with the jar and stubs/ on the class path:
//   java -cp target/gsak2poi-2.2.0.jar:stubs stubs/OnWindows.java [options]
// The JDK picks its way of starting processes, and sqlite-jdbc its native library, from os.name
// at first use: both are used once here, before os.name is set to "Windows 10".

/**
 * OnWindows: the Windows host stand-in
 */
public class OnWindows {
    /**
     * starts gsak2poi with the given options
     *
     * @param args the options of gsak2poi
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        new ProcessBuilder("true").start().waitFor();
        java.sql.DriverManager.getConnection("jdbc:sqlite::memory:").close();
        System.setProperty("os.name", "Windows 10");
        de.obtanor.hebi63.gsak2poi.gsak2poi.main(args);
    }
}
