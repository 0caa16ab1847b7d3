package com.norbebex.error.mail.example;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Fails on every request, so that the error-mail filter mails a report.
 */
@WebServlet("/fail")
public class FailServlet extends HttpServlet {

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		throw new IllegalStateException("The example failed on purpose");
	}
}
