/*
 * Exposes account listing, lookup by email and update endpoints under /api, each passing its input
 * straight to AccountService and returning that service's result unchanged, so any validation or
 * persistence rules live in the service.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.AccountRequest;
import com.example.AsposeIMAP.Entity.AppUser;
import com.example.AsposeIMAP.Service.AccountService;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class UpdateAccountController {

    private final AccountService accountService;

    public UpdateAccountController(AccountService accountService) {
        this.accountService = accountService;
    }

    @GetMapping("/accounts")
    public List<String> getAllAccounts() {
        return accountService.getAllAccounts();
    }

    @GetMapping("/account-details")
    public AppUser getAccountDetails(@RequestParam String email) {
        return accountService.getAccountDetails(email);
    }

    /**
     * The JSON body binds to AccountRequest by field name, and a missing imapPort binds as 0
     * because the field is a primitive int.
     */
    @PostMapping("/update-account")
    public String updateAccount(@RequestBody AccountRequest request) {
        return accountService.updateAccount(request);
    }
}
