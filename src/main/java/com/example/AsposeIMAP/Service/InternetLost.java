/*
 * Checks whether the network is reachable by probing configured URLs. waitForInternet blocks the
 * backup thread until a probe succeeds or the backup is cancelled.
 */
package com.example.AsposeIMAP.Service;

import com.example.AsposeIMAP.DTO.BackupRequest;

import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class InternetLost {

	private static final Logger log = LoggerFactory.getLogger(InternetLost.class);

	@Autowired
	BackupStatusService service;

	// Probe addresses, from the setting app.internet.probe-urls
	@Value("${app.internet.probe-urls:https://clients3.google.com/generate_204,https://www.microsoft.com,https://www.cloudflare.com}")
	String[] testUrls;

	/**
	 * Returns true at the first response with a status from 200 to 399. Any exception, such as a
	 * timeout or a refused connection, moves on to the next URL, and false comes only after all of
	 * them fail.
	 */
	public boolean isInternetAvailable() {
		for (String testUrl : testUrls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(testUrl).openConnection();
				conn.setConnectTimeout(3000); // 3 secondes de timeout
				conn.setReadTimeout(3000);
				conn.connect();
				if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) {
					return true; // Une des URLs a répondu, internet est OK
				}
			} catch (Exception e) {
				// Continue vers la prochaine URL... pas d'affichage
			}
		}
		return false; // Aucune URL n'a répondu
	}

	public void waitForInternet(BackupRequest request) {
		// Checks every 5 seconds. An interrupt restores the interrupt flag and returns without the
		// "restored" message.
		while (true) {
			if (isInternetAvailable() || service.isCancelled(request.getBackupId()))
				break;

			System.out.println("No internet... retrying in 5 sec");
			if (request.getBackupId() != null) {
				log.info("No internet... retrying in 5 sec");
			}
			try {
				log.info("Thread wait for 5 sec");
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return; // If the thread is interrupted, stop waiting
			}
		}
		System.out.println("Internet restored");
		if (request.getBackupId() != null) {
			log.info("Internet Reconnect Successfully");
		}
	}

}
