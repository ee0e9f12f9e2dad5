/*
 * On Windows with an interactive console, switches the process's standard output to interpret ANSI
 * escape sequences by running a PowerShell script that reads the console mode and sets it again
 * with the virtual-terminal flag added.
 */
package app.client;

import java.io.IOException;
import java.util.Locale;

public final class WindowsVirtualTerminal {
    /**
     * Computed once when the class loads; Locale.ROOT keeps the lowercase match independent of the
     * default locale.
     */
    static boolean isWindows = System.getProperty("os.name").toLowerCase(Locale.ROOT).contains("windows");

    /**
     * Keeps the existing mode bits by OR-ing the flag in, and throws when either console call
     * returns zero.
     */
    static String script = """
            $signature = @'
            [DllImport("kernel32.dll", SetLastError = true)]
            public static extern IntPtr GetStdHandle(int nStdHandle);
            [DllImport("kernel32.dll", SetLastError = true)]
            public static extern uint GetConsoleMode(
                IntPtr hConsoleHandle,
                out uint lpMode);
            [DllImport("kernel32.dll", SetLastError = true)]
            public static extern uint SetConsoleMode(
                IntPtr hConsoleHandle,
                uint dwMode);
            public const int STD_OUTPUT_HANDLE = -11;
            public const int ENABLE_VIRTUAL_TERMINAL_PROCESSING = 0x0004;
            '@

            $WinAPI = Add-Type -MemberDefinition $signature `
                -Name WinAPI -Namespace ConinModeScript `
                -PassThru

            $handle = $WinAPI::GetStdHandle($WinAPI::STD_OUTPUT_HANDLE)
            $mode = 0
            $ret = $WinAPI::GetConsoleMode($handle, [ref]$mode)
            if ($ret -eq 0) {
                throw "GetConsoleMode failed (is stdin a console?)"
            }
            $ret = $WinAPI::SetConsoleMode($handle, $mode -bor $WinAPI::ENABLE_VIRTUAL_TERMINAL_PROCESSING)
            if ($ret -eq 0) {
                throw "SetConsoleMode failed (is stdin a console?)"
            }
            """;

  public static void enableVirtualTerminal() throws InterruptedException, IOException {
      // System.console() is null when the process has no interactive console, and then nothing is
      // run.
      if(isWindows && System.console() != null) {
        PowerShellRunner.run(script);
      }
  }

}
