/*
 * Each constant carries a language code string that GetCopValue returns. Undefined maps to the
 * same "en" as English.
 */
package com.tallavik.android.synapsesdk;

public enum Language {
	Undefined("en"), German("de"),
	English("en"), Spanish("es"), French("fr"),
	FrenchCanadian("fr-CA"), Japanese("ja"), Korean("kr"), 
	Portuguese("pt-BR"), Russian("ru"), 
	ChineseSimplified("zh-CN"), ChineseTraditional("zh-TW");

	private final String m_copValue;

	Language(String copValue) {
		m_copValue = copValue;
	}

	public String GetCopValue() {
		return m_copValue;
	}
}
