/*
 * Servlet filter that wraps each request and forward. When the downstream chain throws, it builds
 * an HTML report of the URL, headers, client address, parameters, session, cookies and stack trace
 * and mails it to a configured list. The send runs on the injected executor, so the request thread
 * does not wait for SMTP. The original exception is then rethrown inside a ServletException.
 */
package com.norbebex.error.mail.filter;

import com.norbebex.error.mail.MailStatusType;
import com.norbebex.error.mail.annotation.ErrorMailExecutorService;
import com.norbebex.error.mail.annotation.ErrorMailProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebFilter(filterName = "error-mail", urlPatterns = "/*", dispatcherTypes = { DispatcherType.FORWARD, DispatcherType.REQUEST }, asyncSupported = true)
public class ErrorMailFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(ErrorMailFilter.class);

	@Inject
	@ErrorMailExecutorService
	private ExecutorService executorService;

	@Inject
	@ErrorMailProperties
	private Properties properties;

	public ErrorMailFilter() {

	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		// do nothing
	}

	@Override
	public void destroy() {
		// do nothing
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {		
		// Only Exception subclasses are caught, so an Error passes through without a mail.
		try {
			filterChain.doFilter(servletRequest, servletResponse);
		} catch (Exception exception) {			
			// The cast assumes an HTTP request; any other ServletRequest type throws
			// ClassCastException here.
			HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
			String method = httpServletRequest.getMethod();
			// Each value is HTML-escaped because the body is sent as HTML. escapeHtml returns null
			// for a missing header, and concatenation then shows the text null.
			String url = StringEscapeUtils.escapeHtml(httpServletRequest.getRequestURL().toString());
			String urlReferer = StringEscapeUtils.escapeHtml(httpServletRequest.getHeader("referer"));
			String userAgent = StringEscapeUtils.escapeHtml(httpServletRequest.getHeader("User-Agent"));
			// Escaping runs before line breaks become tags, so the inserted <br/> stays markup.
			// For example, "a\r\nb" becomes "a<br/><br/>b".
			String stackTrace = StringEscapeUtils.escapeHtml(ExceptionUtils.getFullStackTrace(exception)).replaceAll("(\r|\n)", "<br/>");
			String remoteHost = StringEscapeUtils.escapeHtml(ip(httpServletRequest));
			String requestParams = requestParams(httpServletRequest);
			String sessionParams = sessionParams(httpServletRequest);
			String cookies = cookies(httpServletRequest);

			// The settings are read on each failure from the injected Properties, not cached in
			// the filter.
			String host = properties.getProperty("error.mail.server");
			// A missing port falls back to the factory's default 25. A non-numeric port throws here,
			// inside the catch, and that exception replaces the original one.
			Integer port = Integer.valueOf(properties.getProperty("error.mail.port", "25"));
			String fromAddress = properties.getProperty("error.mail.from.address");
			// Boolean.valueOf is true only for "true" in any case; null or any other text gives
			// false.
			Boolean tls = Boolean.valueOf(properties.getProperty("error.mail.tls"));
			Boolean authenticate = Boolean.valueOf(properties.getProperty("error.mail.authenticate"));
			String userName = properties.getProperty("error.mail.username");
			String password = properties.getProperty("error.mail.password");
			String to = properties.getProperty("error.mail.mailing.list");
			String subject = properties.getProperty("error.mail.subject");
			String charset = properties.getProperty("error.mail.charset");
			String fromName = properties.getProperty("error.mail.from.name");
			// Sections are separated by <hr/> rules. A request with no parameters, session or
			// cookies still gets those headings, with nothing under them.
			String message = "<hr/>URL:<br/>" + url + "<hr/>URL Referer:<br/> " + urlReferer + "<hr/>Method:<br/> " + method + "<hr/>User agent:<br/> " + userAgent + "<hr/>IP:<br/>" + remoteHost + "<hr/>Request parameters:<br/>" + requestParams + "<hr/>Session parameters:<br/>" + sessionParams + "<hr/>Cookies:<br/>" + cookies + "<hr/>StackTrace:<br/>" + stackTrace;
			// The returned Future is not awaited, so the send outcome appears only in the task's
			// log, and the exception below is thrown at once.
			sendMail(host, port, fromName, fromAddress, tls, authenticate, userName, password, to, subject, message, charset);
			// The original exception is kept as the cause. A ServletException thrown downstream is
			// wrapped a second time.
			throw new ServletException(exception);
		}
	}

	// Lists each session attribute as name : value, using the value's toString, escaped and joined
	// by <br/>. With no session it returns an empty string.
	private String sessionParams(HttpServletRequest httpServletRequest) {
		List<String> params = new ArrayList<>();
		// getSession(false) creates no session, which would fail once the response is committed.
		HttpSession httpSession = httpServletRequest.getSession(false);
		if (httpSession == null) {
			return "";
		}
		Enumeration<String> en = httpSession.getAttributeNames();
		while (en.hasMoreElements()) {
			String paramName = en.nextElement();
			params.add(StringEscapeUtils.escapeHtml(paramName + " : " + httpSession.getAttribute(paramName)));

		}
		return StringUtils.join(params, "<br/>");
	}

	// getCookies returns null when the request carries no cookies, so the check yields an empty
	// string instead of a NullPointerException.
	private String cookies(HttpServletRequest httpServletRequest) {
		List<String> cookiesForRequest = new ArrayList<>();
		Cookie[] cookies = httpServletRequest.getCookies();
		if (cookies != null) {
			Arrays.asList(cookies).forEach(cookie -> cookiesForRequest.add(StringEscapeUtils.escapeHtml(cookie.getName() + " : " + cookie.getValue())));
		}
		return StringUtils.join(cookiesForRequest, "<br/>");
	}

	private String ip(HttpServletRequest httpServletRequest) {
		// A present X-Real-IP header wins over the socket peer address, and its value is used as
		// sent.
		return httpServletRequest.getHeader("X-Real-IP") == null ? httpServletRequest.getRemoteAddr() : httpServletRequest.getHeader("X-Real-IP");
	}

	// getParameter returns only the first value of a repeated name, so a=1&a=2 is shown as a : 1.
	private String requestParams(HttpServletRequest httpServletRequest) {
		List<String> params = new ArrayList<>();
		Enumeration<String> en = httpServletRequest.getParameterNames();
		while (en.hasMoreElements()) {
			String paramName = en.nextElement();
			params.add(StringEscapeUtils.escapeHtml(paramName + " : " + httpServletRequest.getParameter(paramName)));

		}
		return StringUtils.join(params, "<br/>");
	}

	// Wraps the whole send in a Callable on the executor, capturing the arguments. Failures are
	// logged and reported as NOT_SENDED instead of being thrown.
	private Future<MailStatusType> sendMail(String host, Integer port, String fromName, String fromAddress, Boolean tls, Boolean authenticate, String userName, String password, String to, String subject, String message, String charset) {
		Callable<MailStatusType> task = new Callable<MailStatusType>() {

			@Override
			public MailStatusType call() {
				try {
					Email email = new HtmlEmail();
					email.setHostName(host);
					email.setSmtpPort(port);
					email.setFrom(fromAddress, fromName);

					// With TLS on, the plain connection to the port must be upgraded with STARTTLS.
					if (tls) {
						email.setStartTLSEnabled(true);
						email.setStartTLSRequired(true);
					}

					email.setCharset(charset);

					if (authenticate) {
						email.setAuthentication(userName, password);
					}

					email.setSubject(subject);
					email.setMsg(message);

					email.setTo(Arrays.asList(to.split(",")).stream().map(address -> {
						try {
							return new InternetAddress(address);
						} catch (AddressException e) {
							// A malformed address escapes as a RuntimeException, which the catch
							// below logs like an EmailException.
							throw new RuntimeException(e);
						}
					}).collect(Collectors.toList()));

					email.send();
					return MailStatusType.SENDED;
				} catch (EmailException | RuntimeException exception) {
					logger.error("Could not send mail with error", exception);
					return MailStatusType.NOT_SENDED;
				}
			}
		};
		return executorService.submit(task);
	}
}
