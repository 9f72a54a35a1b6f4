/*
 * Spring Data repository for Folder entities that finds and removes folders by their owning user's
 * email through derived queries.
 */
package com.example.AsposeIMAP.Repository;

import com.example.AsposeIMAP.Entity.Folder;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface FolderRepository extends JpaRepository<Folder, Long> {
    List<Folder> findByUserEmail(String userEmail);
    void deleteByUserEmail(String userEmail);
}
