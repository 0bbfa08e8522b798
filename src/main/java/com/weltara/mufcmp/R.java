package com.weltara.mufcmp;

public final class R {
	private R() {
	}
}
