/*
 * Returns the stored node test reports from the data source, or null.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.HbtcpNodeTestReports

internal suspend fun MainViewModel.loadHbtcpTestReportsBlock(): HbtcpNodeTestReports? =
    dataSource.loadHbtcpTestReports()
