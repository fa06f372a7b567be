package com.solvivel.strawberry.video

typealias ViewIds = R.id
