/*
 * Holds a license status and an error message; both are set once in the constructor and only read
 * afterwards.
 */
package com.example.AsposeIMAP.Service;

import com.example.AsposeIMAP.Model.LicenseStatus;

public class LicenseResponse {

	private LicenseStatus status;
	private String error;

	public LicenseResponse(LicenseStatus status, String error) {
		this.status = status;
		this.error = error;
	}

	public LicenseStatus getStatus() { return status; }
	public String getError() { return error; }
}
