/*
 * Deletes an account by email. The email value from the posted JSON map goes to the account
 * service, and its result map is returned as the body.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.Service.AccountService;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api")
    @RequiredArgsConstructor
    public class DeleteAccountController {

        private final AccountService accountService;

        @PostMapping("/delete-account")
        public Map<String, Object> removeAccount(@RequestBody Map<String, String> body) {
            // A body without an email key passes null to deleteAccount.
            return accountService.deleteAccount(body.get("email"));
        }
    }
