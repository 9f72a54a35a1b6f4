/*
 * Spring Data repository for UserLogin rows, with one derived lookup that returns the login record
 * for a machine id.
 */
package com.example.AsposeIMAP.Repository;

import com.example.AsposeIMAP.Entity.UserLogin;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserLoginRepository extends JpaRepository<UserLogin, Long> {
    Optional<UserLogin> findByMachineId(String machineId);
}
