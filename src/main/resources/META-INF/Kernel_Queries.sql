# The kernel's own queries on the operational database, by name.
GET_USE_DB_SYNC=SELECT USE_DB_SYNC FROM KERNEL_SETTINGS
