package app.brineria.android.data.api
