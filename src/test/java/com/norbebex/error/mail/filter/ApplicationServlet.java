package com.norbebex.error.mail.filter;

import com.norbebex.error.mail.annotation.ErrorMailExecutorService;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Plays the application: /ok answers and records the pool thread that ran a task, /committed throws
 * after committing the response and with no session, anything else throws.
 */
@WebServlet("/*")
public class ApplicationServlet extends HttpServlet {

	static volatile Thread poolThread;

	@Inject
	@ErrorMailExecutorService
	private ExecutorService executorService;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if ("/ok".equals(request.getPathInfo())) {
			try {
				executorService.submit(() -> poolThread = Thread.currentThread()).get();
			} catch (Exception exception) {
				throw new ServletException(exception);
			}
			response.setStatus(202);
			response.getWriter().print("fine");
			return;
		}
		if ("/committed".equals(request.getPathInfo())) {
			response.flushBuffer();
			throw new IllegalStateException("after commit");
		}
		request.getSession().setAttribute("user", "<b>ann</b>");
		throw new IllegalStateException("broken <tag>");
	}
}
