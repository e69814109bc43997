/*
 * Holds a bank name and an account number as two strings, fixed at construction and read only
 * through getters; it is Serializable with a fixed serialVersionUID.
 */
package com.zenberel.delivery.localization.payments;

import java.io.Serializable;

public class VacsData implements Serializable
	{
		private static final long serialVersionUID = 7272369368887060727L;
		
		private String vacsBankName;
		private String vacsAccountNumber;
		
		/**
		 * Neither argument is checked, so either may be null.
		 */
		public VacsData(String vacsBankName, String vacsAccountNumber)
		{
			this.vacsBankName = vacsBankName;
			this.vacsAccountNumber = vacsAccountNumber;
		}

		/**
		 * @return the vacsBankName
		 */
		public String getVacsBankName() 
		{
			return vacsBankName;
		}

		/**
		 * @return the vacsAccountNumber
		 */
		public String getVacsAccountNumber()
		{
			return vacsAccountNumber;
		}
		
	}
