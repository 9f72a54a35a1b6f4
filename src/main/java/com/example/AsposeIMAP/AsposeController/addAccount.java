/*
 * Handles POST /api/add-account by binding the JSON body to AccountRequest and returning
 * AccountService's string reply unchanged; it shares the /api prefix with the other controllers,
 * so its path must stay distinct.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.AccountRequest;
import com.example.AsposeIMAP.Service.AccountService;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
public class addAccount {

    private final AccountService accountService;

    public addAccount(AccountService accountService) {
        this.accountService = accountService;
    }

    @PostMapping("/add-account")
    public String addAccount(@RequestBody AccountRequest request) {
        return accountService.addAccount(request);
    }
}
