package com.example.AsposeIMAP.Entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

/**
 * One IMAP account of one machine; the app password is stored encrypted with the master key.
 */
@Data
@Entity
@Table(name = "app_users")
public class AppUser {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String email;
    /**
     * Holds the Base64 text that Encryption.encrypt returns; ImapClientHandler decrypts it with
     * master_Key before connecting.
     */
    private String appPassword;
    private String imapServer;
    /**
     * Port 993 makes ImapClientHandler use implicit TLS.
     */
    private int imapPort;

    @ManyToOne
    private UserLogin loginUser;
}
