package com.example.AsposeIMAP.Entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The login row of one machine, which its accounts attach to.
 */
@Data
@NoArgsConstructor
@Entity
public class UserLogin {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String machineId;

    /**
     * JPA uses the no-arg constructor; this one builds a new row for one machine id.
     */
    public UserLogin(String machineId) {
        this.machineId = machineId;
    }
}
