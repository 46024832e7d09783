/*
 * Merges the content-host and section contracts into the one type SectionFactory returns.
 */
package com.renrinex.jaltalio;

interface InteractionView extends ContentHost, Section {
}
