package lansaren.ember.monitor.impl.security;

import lansaren.ember.monitor.impl.security.jwt.JwtAuthenticationConverterImpl;
import lansaren.ember.monitor.impl.websockets.WebSocketStompConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.config.http.SessionCreationPolicy;

/**
 * The monitor is an OAuth2 resource server: every request carries a bearer JWT, except the auth
 * info a client reads before it logs in, the STOMP handshake (CONNECT is authenticated by
 * AuthChannelInterceptorAdapter) and the web gateway, which checks its own signatures.
 */
@Configuration
public class MonitorSecurityConfig extends WebSecurityConfigurerAdapter {

    private final JwtAuthenticationConverterImpl jwtAuthenticationConverter;

    @Autowired
    public MonitorSecurityConfig(JwtAuthenticationConverterImpl jwtAuthenticationConverter) {
        this.jwtAuthenticationConverter = jwtAuthenticationConverter;
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        http.csrf().disable()
                .sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS).and()
                .authorizeRequests()
                .antMatchers(HttpMethod.GET, "/api/ember/authInfo").permitAll()
                .antMatchers(WebSocketStompConfig.WEB_SOCKET_ENDPOINT, WebSocketStompConfig.WEB_SOCKET_ENDPOINT + "/**").permitAll()
                .antMatchers("/api/v1", "/api/v1/**").permitAll()
                .anyRequest().authenticated().and()
                .oauth2ResourceServer().jwt().jwtAuthenticationConverter(jwtAuthenticationConverter);
    }
}
