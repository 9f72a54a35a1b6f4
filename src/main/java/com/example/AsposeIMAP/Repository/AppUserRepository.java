/*
 * Spring Data repository for AppUser rows in which every query is scoped by email and by the
 * machine id of the linked login user, reached through the loginUser association.
 */
package com.example.AsposeIMAP.Repository;

import com.example.AsposeIMAP.Entity.AppUser;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface AppUserRepository extends JpaRepository<AppUser, Long> {
    boolean existsByEmailAndLoginUser_MachineId(String email, String machineId);
    Optional<AppUser> findByEmailAndLoginUser_MachineId(String email, String machineId);
    @Transactional
    @Modifying
    @Query("DELETE FROM AppUser u WHERE u.email = :email AND u.loginUser.machineId = :machineId")
    void deleteByEmailAndLoginUser_MachineId(@Param("email") String email, @Param("machineId") String machineId);

    List<AppUser> findByLoginUser_MachineId(String machineId);
}
