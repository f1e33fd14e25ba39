package ru.solsalin.messenger
