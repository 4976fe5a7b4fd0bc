/*
 * IllegalArgumentException that also records which field failed. FailedFieldIs compares that name
 * exactly and case-sensitively, and throws NullPointerException if the stored name is null.
 */
package com.tallavik.android.synapsesdk;

public class RazerArgumentException extends IllegalArgumentException {
	private static final long serialVersionUID = -3473570528732101038L;
	private final String m_field;
	
	public RazerArgumentException(String fieldname, String message) {
		super(message);
		m_field = fieldname;
	}

	public String GetField() {
		return m_field;
	}
	
	public boolean FailedFieldIs(String field) {
		return (m_field.equals(field));
	}	
}
