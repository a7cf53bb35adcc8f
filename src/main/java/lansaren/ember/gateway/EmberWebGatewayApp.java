/*
 * Runs a Spring Boot web application that serves one WebSocket endpoint at /api/v1 while holding a
 * lock file for the whole run. main sets the config name, takes the lock and sets up logging, then
 * starts Spring and blocks on a ShutdownSignal. Its finally block closes the context and then
 * unconfigures logging. The nested configurations open only the /api/v1 paths, register the
 * WebSocket controller, turn every error into a status-only response and supply the startup
 * banner.
 */
package lansaren.ember.gateway;

import lansaren.anvil.util.CloseHelper;
import lansaren.anvil.util.ShutdownSignal;
import lansaren.anvil.util.SystemUtil;
import lansaren.anvil.util.counter.NoOpCounterFactory;
import lansaren.anvil.util.io.LockFile;
import lansaren.ember.app.EmberAppHelper;
import lansaren.ember.app.EmberAppInfo;
import lansaren.ember.app.ThreadFactories;
import lansaren.ember.monitor.impl.controllers.gateway.v1.ws.GatewayWsController;
import lansaren.gflog.Log;
import lansaren.gflog.LogConfigurator;
import lansaren.gflog.LogFactory;

import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.Banner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.web.servlet.error.ErrorController;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.stereotype.Controller;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;

@EnableWebMvc
@EnableWebSocket
@SpringBootApplication(
        scanBasePackages = { "lansaren.ember.monitor.impl.controllers.gateway",
                "lansaren.ember.monitor.impl.services.gateway",
                "lansaren.ember.monitor.impl.providers" },
        exclude = { UserDetailsServiceAutoConfiguration.class })
public class EmberWebGatewayApp {

    // Lock file in the work directory; main keeps it open through startup, the wait and teardown.
    public static final Path LOCK_FILE = Paths.get(EmberAppInfo.WORK_DIR, "ember-web-gateway.lock");

    public static void main(final String[] args) {
        // Makes Spring Boot look for web-gateway.* config files instead of application.*, so it
        // has to be set before the application runs.
        System.setProperty("spring.config.name", "web-gateway");

        // Try-with-resources releases the lock only after the inner finally has closed the context
        // and unconfigured logging.
        try (final LockFile lock = new LockFile(LOCK_FILE)) {
            // Logging is configured before Spring starts, so startup messages go through the
            // configured logger.
            EmberAppHelper.configureLogging("ember-web-gateway", ThreadFactories.DEFAULT, NoOpCounterFactory.INSTANCE);
            // Stays null if application.run throws, and that null is what the finally block passes
            // to CloseHelper.close.
            ConfigurableApplicationContext context = null;
            try {
                final ShutdownSignal signal = new ShutdownSignal();

                final SpringApplication application = new SpringApplication(EmberWebGatewayApp.class);
                // Sends the banner to the log rather than the console, using MyBanner below.
                application.setBannerMode(Banner.Mode.LOG);
                application.setBanner(new MyBanner());
                // Spring's own JVM shutdown hook is off, so shutdown goes through signal.await
                // returning and the explicit close in finally.
                application.setRegisterShutdownHook(false);
                context = application.run(args);

                // Blocks main until the shutdown signal fires, which keeps the context and the
                // lock alive.
                signal.await();
            } finally {
                // Closes the context before logging is unconfigured, so messages logged while
                // beans shut down are still written.
                CloseHelper.close(context);
                LogConfigurator.unconfigure();
            }
        }
    }

    // Ant-pattern rules are checked in order and the first match wins. Both /api/v1 and everything
    // under it are open, and any other path is denied. CSRF protection is off, so clients need no
    // CSRF token.
    @Configuration
    public static class WebSecurityConfig extends WebSecurityConfigurerAdapter {
        @Override
        protected void configure(final HttpSecurity http) throws Exception {
            http.authorizeRequests()
                .antMatchers("/api/v1/**").permitAll()
                .antMatchers("/api/v1").permitAll()
                .antMatchers("/**").denyAll()
                .and()
                .csrf().disable();
        }
    }

    // Created when web.gateway.enabled is "true" or missing. Any other value, for example "false",
    // leaves /api/v1 with no WebSocket handler.
    @Configuration
    @ConditionalOnProperty(value = "web.gateway.enabled", havingValue = "true", matchIfMissing = true)
    private static class WebSocketConfig implements WebSocketConfigurer {
        private final GatewayWsController gatewayWsController;

        public WebSocketConfig(final GatewayWsController gatewayWsController) {
            this.gatewayWsController = gatewayWsController;
        }

        @Override
        public void registerWebSocketHandlers(final WebSocketHandlerRegistry registry) {
            // Uses the same path that WebSecurityConfig permits; if one of the two changes, the
            // other has to change with it.
            registry.addHandler(gatewayWsController, "/api/v1");
        }
    }

    // Serves the /error dispatch and handles exceptions thrown by controllers. Each case answers
    // with a bare status code and no body.
    @Controller
    @ControllerAdvice
    private static class WebExceptionController implements ErrorController {
        private static final Log LOG = LogFactory.getLog(WebExceptionController.class);

        @Override
        public String getErrorPath() {
            return null;
        }

        /**
         * Reads the status code and message that the servlet container stores on an error
         * dispatch. A 404, for example, comes back as 404 NOT_FOUND. A status code with no
         * HttpStatus constant makes valueOf throw IllegalArgumentException.
         */
        @RequestMapping("/error")
        public ResponseEntity<?> handle(final HttpServletRequest request) {
            final Integer status = (Integer) request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE);
            final String message = (String) request.getAttribute(RequestDispatcher.ERROR_MESSAGE);

            // If there is no status attribute, this logs the message and answers 500.
            if (status == null) {
                LOG.warn("Can't handle error because no status supplied: %s").with(message);

                return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
            }

            return new ResponseEntity<>(HttpStatus.valueOf(status));
        }

        /**
         * Requests with an unsupported HTTP method get a bare 405.
         */
        @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
        public ResponseEntity<?> handle(final HttpRequestMethodNotSupportedException e) {
            return new ResponseEntity<>(HttpStatus.METHOD_NOT_ALLOWED);
        }

        /**
         * Requests with an unsupported content type get a bare 415.
         */
        @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
        public ResponseEntity<?> handle(final HttpMediaTypeNotSupportedException e) {
            return new ResponseEntity<>(HttpStatus.UNSUPPORTED_MEDIA_TYPE);
        }

        /**
         * A request body that cannot be read or converted gets a bare 400.
         */
        @ExceptionHandler(HttpMessageNotReadableException.class)
        public ResponseEntity<?> handle(final HttpMessageNotReadableException e) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        /**
         * Fallback for every other exception. Spring picks the closest matching handler, so the
         * more specific handlers above still win for their own types.
         */
        @ExceptionHandler(Throwable.class)
        public ResponseEntity<?> handle(final Throwable e) {
            LOG.warn("Unknown error occurred: %s").with(e);

            return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
        }
    }



    private static class MyBanner implements Banner {
        @Override
        public void printBanner(final Environment environment, final Class<?> sourceClass, final PrintStream out) {
            out.append('\n')
                    .append("\n    ______          __                 _       __     __       ______      __                            ")
                    .append("\t PID:              ").append(SystemUtil.pidString())
                    .append("\n    / ____/___ ___  / /_  ___  _____   | |     / /__  / /_     / ____/___ _/ /____ _      ______ ___  __")
                    .append("\t Version:          ").append(EmberAppInfo.VERSION)
                    .append("\n   / __/ / __ `__ \\/ __ \\/ _ \\/ ___/   | | /| / / _ \\/ __ \\   / / __/ __ `/ __/ _ \\ | /| / / __ `/ / / /")
                    .append("\t Timebase Client:  ").append(EmberAppInfo.TIMEBASE_VERSION)
                    .append("\n  / /___/ / / / / / /_/ /  __/ /       | |/ |/ /  __/ /_/ /  / /_/ / /_/ / /_/  __/ |/ |/ / /_/ / /_/ / ")
                    .append("\t Home:             ").append(EmberAppInfo.HOME_DIR)
                    .append("\n /_____/_/ /_/ /_/_.___/\\___/_/        |__/|__/\\___/_.___/   \\____/\\__,_/\\__/\\___/|__/|__/\\__,_/\\__, /  ")
                    .append("\t Work:             ").append(EmberAppInfo.WORK_DIR)
                    .append("\n                                                                                               /____/        ")
                    .append("Copyright (c) 2017-2022 Example Vendor.")
                    .append('\n');
        }
    }
}
