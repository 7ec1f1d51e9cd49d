package fr.lanrotec.confluence.formatting.services;

/**
 * Class 'advanced macro' sanity Manager : disable blueprint for SFA
 */
public interface SanityCheckManager {
	
	// disable SFA blueprint
	void disableSFABlueprint();

}
