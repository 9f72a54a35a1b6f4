/*
 * Serves GET /api/folders by passing the email and the optional backupId to FolderService and
 * returning its folder tree as JSON.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.DTO.FolderNode;
import com.example.AsposeIMAP.Service.FolderService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api")
@RequiredArgsConstructor
public class FolderController {

    private final FolderService folderService;

    @GetMapping("/folders")
    public List<FolderNode> getFolders(@RequestParam String email, @RequestParam(required = false) String backupId) {
        // backupId may be left out of the query and then arrives as null, and an email that was
        // never added makes this endpoint answer with a server error.
        return folderService.getFolderTree(email, backupId);
    }
}
