/*
 * Builds a subscription request from the posted model by delegating to the licensing service. The
 * string the service produces is returned unchanged.
 */
package com.example.AsposeIMAP.AsposeController;

import com.example.AsposeIMAP.Model.SubscriptionRequestModel;
import com.example.AsposeIMAP.Service.Licensing;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
    @RequestMapping("/api/generate")
    public class SubscriptionController {

        @Autowired
        private Licensing licensing;

        @PostMapping("/subscription")
    public String generateRequest(@RequestBody SubscriptionRequestModel request) {
            // The model is passed exactly as Spring bound it from JSON, with no checks in this
            // controller.
            return licensing.generateSubscriptionRequest(request);
        }

    }
