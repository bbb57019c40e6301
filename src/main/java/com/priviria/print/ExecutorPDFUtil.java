package com.priviria.print;

/**
 * Base of the PDF builders (PDFUtil, SummaryPDFUtil). Their work runs in AsyncTaskExecutorService
 * tasks of their own.
 */
public abstract class ExecutorPDFUtil {
}
