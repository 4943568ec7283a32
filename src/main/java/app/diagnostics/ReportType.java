/*
 * Kinds of diagnostic report files, all kept in "universal/reports/" under the app's files
 * directory. Each kind has a fixed current file named fileName and timestamped archives named
 * "<millis>.<fileName>". The methods name, list newest first, prune and delete these files.
 */
package app.diagnostics;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 *
 * Distinct subsystem that generate files and their cleanup mechanisms.
 *
 */
public enum ReportType {
    MEDIA("media.gz"),
    LOGCAT("logcat.gz");

    /**
     * Age limit for archived reports: 86,400,000 ms, which is one day.
     */
    public static final long maxAgeMillis = TimeUnit.DAYS.toMillis(1);
    /**
     * Shared empty array, so listReports never returns null.
     */
    public static final File[] noFiles = new File[0];

    public final String fileName;


    ReportType(String fileName) {
        this.fileName = fileName;
    }


    /**
     * Pruning happens only when a new report path is requested. For example, at timestamp
     * 100,000,000 any archive last modified before 13,600,000 is deleted. The returned file is
     * named, not created.
     */
    public File newReportFile(Context context) {
        long timestamp = System.currentTimeMillis();
        for (File report : listReports(context)) {
            if (timestamp - report.lastModified() > maxAgeMillis) {
                report.delete();
            }
        }
        File reportsDir = new File(context.getFilesDir(), "universal/reports/");
        // The result of mkdirs is ignored; it returns false when the directory already exists.
        reportsDir.mkdirs();
        File report = new File(reportsDir, timestamp + new StringBuilder()
                .append(".").append(fileName).toString());
        return report;
    }


    public File[] listReports(Context context) {
        String reportFileSuffix = new StringBuilder()
                .append(".").append(fileName).toString();
        File reportsDir = new File(context.getFilesDir(), "universal/reports/");
        // The suffix ".logcat.gz" does not match the current file "logcat.gz", because that name
        // has no leading dot, so only archives are listed.
        File[] reports = reportsDir.listFiles(new SuffixFilter(reportFileSuffix));
        // listFiles returns null when the directory is missing or cannot be read.
        if (reports == null) {
            reports = noFiles;
        } else {
            // Names start with the millisecond timestamp, so descending string order is newest
            // first as long as the timestamps have the same number of digits.
            Arrays.sort(reports, new NewestFirstComparator());
        }
        return reports;
    }


    public File getCurrentFile(Context context) {
        File reportsDir = new File(context.getFilesDir(), "universal/reports/");
        reportsDir.mkdirs();
        return new File(reportsDir, fileName);
    }


    /**
     * Passing true for activeReport keeps the current file because a live writer still uses it.
     * Archived files are deleted in every case.
     */
    public void clear(Context context, boolean activeReport) {
        if (!activeReport) {
            getCurrentFile(context).delete();
        }
        for (File file : listReports(context)) {
            file.delete();
        }
    }
}
