package com.lorvatix.certappkit;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** The tests' certificates, made in a temporary folder for each test class. */
abstract class WithPki
{
	@TempDir
	static Path dir;
	static Pki pki;

	@BeforeAll
	static void makeCertificates() throws Exception
	{
		pki = new Pki(dir);
	}
}
