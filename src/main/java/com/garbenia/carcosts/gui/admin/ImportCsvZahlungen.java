package com.garbenia.carcosts.gui.admin;

/**
 * Second step of a CSV import for payments: the rows become entries of the cost item "cat".
 * ImportCsv2 does the work; with cat > 0 it offers only the fields a payment has.
 */
public class ImportCsvZahlungen extends ImportCsv2 {
}
