package lansaren.ember.monitor;

import lansaren.anvil.util.SystemUtil;
import lansaren.ember.app.EmberAppInfo;

import java.io.PrintStream;

import org.springframework.boot.Banner;
import org.springframework.core.env.Environment;

public class EmberMonitorBanner implements Banner {

    @Override
    public void printBanner(final Environment environment, final Class<?> sourceClass, final PrintStream out) {
        // Every "\n" begins the next art row, so each label and value lands on the same output
        // line as the row before it. The leading '\n' separates the banner from the preceding
        // output.
        out.append('\n')
                .append("\n    ______          __                 __  ___            _ __            ")
                .append("\t PID:              ").append(SystemUtil.pidString())
                .append("\n   / ____/___ ___  / /_  ___  _____   /  |/  /___  ____  (_) /_____  _____")
                .append("\t Version:          ").append(EmberAppInfo.VERSION)
                .append("\n  / __/ / __ `__ \\/ __ \\/ _ \\/ ___/  / /|_/ / __ \\/ __ \\/ / __/ __ \\/ ___/")
                .append("\t Timebase Client:  ").append(EmberAppInfo.TIMEBASE_VERSION)
                .append("\n / /___/ / / / / / /_/ /  __/ /     / /  / / /_/ / / / / / /_/ /_/ / /    ")
                .append("\t Home:             ").append(EmberAppInfo.HOME_DIR)
                .append("\n/_____/_/ /_/ /_/_.___/\\___/_/     /_/  /_/\\____/_/ /_/_/\\__/\\____/_/     ")
                .append("\t Work:             ").append(EmberAppInfo.WORK_DIR)
                .append("\n                                                                             ")
                .append("Copyright (c) 2017-2022 Example Vendor.")
                .append('\n');
    }
}
