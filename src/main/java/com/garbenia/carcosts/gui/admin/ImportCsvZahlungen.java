package com.garbenia.carcosts.gui.admin;

/** Zweiter Schritt des CSV-Imports für Zahlungen */
public class ImportCsvZahlungen extends ImportCsv2 {
}
