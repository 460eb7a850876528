/*
 * Makes sure a Windows Java runtime and a launcher jar exist under a per-user data folder, then
 * starts that jar with the runtime and exits. The constructor builds an undecorated window and
 * starts a background thread that runs startProcess. That thread finds or downloads and unpacks
 * the runtime, downloads the launcher again, and starts it as a separate process. Progress and
 * status updates go to the Swing event thread through status and progress, so the worker never
 * touches components directly.
 */
package org.sellefen.bootstrap;

import java.awt.Color;
import java.awt.Image;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Bootstrap extends JFrame {
    private JLabel statusLabel;
    private JProgressBar progressBar;
    /**
     * If APPDATA is unset, the null parent makes this a relative ".sivas" path under the working
     * directory.
     */
    private final File appdata = new File(System.getenv("APPDATA"), ".sivas");
    private final File jreFolder = new File(appdata, "jre");
    private final File launcherFile = new File(appdata, "launcher.jar");
    /**
     * Both download addresses can be replaced at startup with -DjavaUrl=... and -DlauncherUrl=...
     * system properties.
     */
    private final String javaUrl = System.getProperty("javaUrl", "https://builds.openlogic.com/downloadJDK/openlogic-openjdk-jre/8u392-b08/openlogic-openjdk-jre-8u392-b08-windows-x64.zip");
    private final String launcherUrl = System.getProperty("launcherUrl", "https://downloads.example/launcher/bootstrap.jar");

    public Bootstrap() {
        setTitle("Sivas Launcher - Yükleyici");
        setUndecorated(true);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // With no layout manager, the window shows components only at the absolute bounds set in
        // setupUI.
        setLayout(null);
        setSize(630, 315);
        setLocationRelativeTo(null);

        setupUI();
        setVisible(true);

        // The worker starts only after the window is visible, so the first status updates land on
        // components that already exist.
        new Thread(this::startProcess).start();
    }

    private void setupUI() {
        ImageIcon rawLogo = new ImageIcon(getClass().getResource("/128x128.png"));

        Image scaledImage = rawLogo.getImage().getScaledInstance(128, 128, Image.SCALE_SMOOTH);
        JLabel logoLabel = new JLabel(new ImageIcon(scaledImage));
        logoLabel.setBounds(251, 40, 128, 128);
        add(logoLabel);
        statusLabel = new JLabel("Bekliyor | 98%", SwingConstants.CENTER);
        statusLabel.setBounds(0, 230, 630, 27);
        add(statusLabel);
        progressBar = new JProgressBar(0, 100);
        progressBar.setBounds(10, 285, 610, 20);
        progressBar.setForeground(new Color(0, 128, 0));
        progressBar.setBackground(Color.LIGHT_GRAY);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(false);
        add(progressBar);
    }

    /**
     * On success the JVM ends with System.exit(0). On any exception the message stays in the label
     * and the window remains open until the user closes it.
     */
    private void startProcess() {
        try {
            status("Launcher Kontrol ediliyor...");
            progress(0);
            // Deleting the old jar every run means the launcher is always downloaded again, while
            // the runtime is reused once present.
            if (launcherFile.exists()) {
            	launcherFile.delete();
            }
            File javaw = findJavaw(jreFolder);

            if (javaw == null) {
                status("Java indiriliyor...");
                File tempZip = new File(System.getProperty("java.io.tmpdir"), "jre_temp.zip");

                downloadFile(javaUrl, tempZip, "Java indiriliyor");

                status("Java çıkartılıyor...");
                progress(0);
                unzip(tempZip.getAbsolutePath(), jreFolder.getAbsolutePath());

                tempZip.delete();
                javaw = findJavaw(jreFolder);
            }
            status("Güncellemeler indiriliyor...");
            progress(0);
            downloadFile(launcherUrl, launcherFile, "Güncellemeler indiriliyor");
            status("Launcher başlatılıyor...");
            progress(100);
            runLauncher(javaw);
            System.exit(0);
        } catch (Exception e) {
            status("Hata: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks exactly one level down, in each subfolder of the given folder, for bin/javaw.exe and
     * returns the first hit. It returns null if the folder is missing, cannot be listed, or has no
     * such subfolder.
     */
    private File findJavaw(File jreFolder) {
        if (!jreFolder.exists()) return null;

        File[] subDirs = jreFolder.listFiles(File::isDirectory);
        if (subDirs == null) return null;

        for (File dir : subDirs) {
            File javaw = new File(dir, "bin/javaw.exe");
            if (javaw.exists()) return javaw;
        }
        return null;
    }

    /**
     * Both helpers may be called from the worker thread; invokeLater queues the change on the
     * event thread.
     */
    private void status(String text) {
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    private void progress(int val) {
        SwingUtilities.invokeLater(() -> progressBar.setValue(val));
    }

    private void downloadFile(String urlStr, File dest, String statusPrefix) throws IOException {
        URL url = new URL(urlStr);
        URLConnection conn = url.openConnection();
        // getContentLength returns -1 when the server sends no length, which the loop below
        // handles by skipping progress updates.
        int contentLength = conn.getContentLength();

        try (InputStream in = conn.getInputStream();
             FileOutputStream fos = new FileOutputStream(dest)) {

            byte[] buffer = new byte[4096];
            int bytesRead;
            long total = 0;

            while ((bytesRead = in.read(buffer)) != -1) {
                fos.write(buffer, 0, bytesRead);
                total += bytesRead;
                // The server may not report a length
                if (contentLength > 0) {
                    // total is a long, so total * 100 cannot overflow; for example 2048 of 4096
                    // bytes gives 204800 / 4096 = 50.
                    int percent = (int) (total * 100 / contentLength);
                    progress(percent);
                    status(statusPrefix + " | %" + percent);
                }
            }
        }
    }

    private void unzip(String zipFilePath, String destDirectory) throws IOException {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) destDir.mkdirs();
        // The trailing separator stops a sibling folder such as "jre2" from passing a prefix check
        // against "jre".
        String destPath = destDir.getCanonicalPath() + File.separator;

        try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry entry = zipIn.getNextEntry();

            while (entry != null) {
                File filePath = new File(destDir, entry.getName());
                // Reject entries that would land outside the target folder
                if (!(filePath.getCanonicalPath() + File.separator).startsWith(destPath)) {
                    throw new IOException("Invalid zip entry: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    filePath.mkdirs();
                } else {
                    // Parents are created here because an archive may list a file before, or
                    // without, its directory entry.
                    filePath.getParentFile().mkdirs();
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filePath))) {
                        byte[] buffer = new byte[4096];
                        int read;
                        // The zip stream reports -1 at the end of the current entry, so this
                        // copies one file only.
                        while ((read = zipIn.read(buffer)) != -1) {
                            bos.write(buffer, 0, read);
                        }
                    }
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        }
    }

    private void runLauncher(File javaw) throws IOException {
        // The child process is started but not waited on, and its output is not read.
        ProcessBuilder pb = new ProcessBuilder(javaw.getAbsolutePath(), "-jar", launcherFile.getAbsolutePath());
        pb.directory(appdata);
        pb.start();
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(Bootstrap::new);
    }
}
