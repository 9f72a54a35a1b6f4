/*
 * Carries the email, app password and IMAP server settings for an account.
 */
package com.example.AsposeIMAP.DTO;

import lombok.Data;

@Data
public class AccountRequest {
    private String email;
    private String appPassword;
    private String imapServer;
    private int imapPort;
}
