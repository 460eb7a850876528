package org.sellefen.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.net.ServerSocket;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class BootstrapTest {

    @Test
    void windowShowsLogoAndErrorWhenDownloadFails() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("javaUrl", "http://localhost:" + closedPort + "/jre.zip");
        System.setProperty("launcherUrl", "http://localhost:" + closedPort + "/launcher.jar");
        Bootstrap[] window = new Bootstrap[1];
        SwingUtilities.invokeAndWait(() -> window[0] = new Bootstrap());

        assertTrue(window[0].isShowing() && window[0].isUndecorated());
        assertEquals(new Dimension(630, 315), window[0].getSize());
        JLabel logo = (JLabel) window[0].getContentPane().getComponent(0);
        assertEquals(128, logo.getIcon().getIconWidth());
        assertEquals(128, logo.getIcon().getIconHeight());
        JLabel status = (JLabel) window[0].getContentPane().getComponent(1);
        for (int i = 0; i < 100 && !status.getText().startsWith("Hata: "); i++) {
            Thread.sleep(100);
        }
        assertTrue(status.getText().startsWith("Hata: "), status.getText());
        assertTrue(window[0].isShowing());
        SwingUtilities.invokeAndWait(window[0]::dispose);
    }
}
