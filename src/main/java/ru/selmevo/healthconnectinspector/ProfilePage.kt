package ru.selmevo.healthconnectinspector

import kotlinx.coroutines.launch

/** The settings button's page: the profile and settings dialog, each row joined to its job. */
internal fun MainActivity.openProfilePage() {
    if (profileDialog?.isShowing == true) return
    profileDialog = ProfileOverview.create(
        this,
        edit = { section -> showProfileDialog(section) },
        logout = { dialog -> scope.launch { signOutFromOverview(this@openProfilePage, dialog) } },
        delete = { dialog -> confirmAccountDeletion(dialog) },
        admin = { updateTabSelection(R.id.adminTab, true) },
        saveSetting = { kind, value, done ->
            scope.launch { ProfileDialogOverviewSaveAction(done, kind, value, this@openProfilePage).execute() }
        },
    ).also { it.show() }
}
