package com.apptimize;

final class r9 {
}
