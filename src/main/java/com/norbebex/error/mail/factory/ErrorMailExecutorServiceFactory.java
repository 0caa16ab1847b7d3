/*
 * Produces one application-scoped thread pool for sending error mails and shuts it down when the
 * container disposes of it.
 */
package com.norbebex.error.mail.factory;

import com.norbebex.error.mail.annotation.ErrorMailExecutorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;

public class ErrorMailExecutorServiceFactory {

	public ErrorMailExecutorServiceFactory() {

	}

	@Produces
	@ApplicationScoped
	@ErrorMailExecutorService
	public ExecutorService getInstance() {
		// A cached pool starts a thread for each concurrent send when no idle one is free, and it
		// has no upper bound.
		return Executors.newCachedThreadPool();
	}

	public void destroy(@Disposes @ErrorMailExecutorService ExecutorService executorService) {
		if (!executorService.isShutdown()) {
			executorService.shutdown();
		}
	}
}
